// Stand-in for the Umeng share SDK's RequestType, which is not served by any public repository.
// It is a deliberate stand-in, not a defect: it holds only the constant the app uses.
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL
}
