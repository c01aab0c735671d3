<p>Welcome settings: <input name="nick"/></p>
