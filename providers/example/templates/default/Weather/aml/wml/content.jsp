<AmlPanel><AmlText text="Weather: sunny, 21 C."/></AmlPanel>
