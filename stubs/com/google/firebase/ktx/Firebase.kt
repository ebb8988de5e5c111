// Stand-in for the older Firebase entry object (com.google.firebase.ktx.Firebase) that the parts'
// ktx extension properties hang on.
package com.google.firebase.ktx

object Firebase
