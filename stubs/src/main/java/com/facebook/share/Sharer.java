// Stand-in for the Facebook SDK's login and sharing (a sign-in service that is not rebuilt):
// what a share gives back.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
