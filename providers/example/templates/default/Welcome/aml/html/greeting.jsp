<p>Hello [user], you have [count] new messages.</p>
