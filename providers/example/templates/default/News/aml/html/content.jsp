<p>News: the providers build again.</p>
