<p>News topics: <input name="topics"/></p>
