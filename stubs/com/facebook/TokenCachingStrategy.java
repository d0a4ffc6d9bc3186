// Stand-in for Facebook SDK 3's TokenCachingStrategy, the type of Session.restoreSession's cache
// argument; the stand-in Session keeps its token in SharedPreferences itself.
package com.facebook;

public abstract class TokenCachingStrategy {
}
