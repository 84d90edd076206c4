/* Teacher flag of the book pages: the app rewrites this line for the logged-in profile. */
var professor = false;
