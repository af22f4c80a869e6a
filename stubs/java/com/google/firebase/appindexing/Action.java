// Stand-in for com.google.firebase:firebase-appindexing's Action (not served): a user action on a
// piece of app content, named and addressed by its URL.
package com.google.firebase.appindexing;

public class Action {
    private final String name;
    private final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
