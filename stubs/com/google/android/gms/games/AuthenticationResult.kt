// Stand-in for Play Games services AuthenticationResult: whether the player is signed in.
package com.google.android.gms.games

class AuthenticationResult(val isAuthenticated: Boolean)
