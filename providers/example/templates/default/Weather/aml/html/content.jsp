<p>Weather: sunny, 21 C.</p>
