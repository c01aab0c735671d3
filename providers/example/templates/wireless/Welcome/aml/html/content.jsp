<p>Welcome to the wireless desktop.</p>
