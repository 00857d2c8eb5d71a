// Stand-in for React Native's WritableArray: a list that JS reads as an array.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray {
    private final ArrayList<Object> mValues = new ArrayList<>();

    public void pushMap(WritableMap map) {
        mValues.add(map);
    }

    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(mValues);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
