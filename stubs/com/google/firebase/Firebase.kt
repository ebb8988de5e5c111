// Stand-in for the Firebase entry object (com.google.firebase.Firebase) that the parts' extension
// properties hang on.
package com.google.firebase

object Firebase
