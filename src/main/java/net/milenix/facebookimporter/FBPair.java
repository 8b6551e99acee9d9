/*
 * Holds an int index together with a JSONObject; both fields are package-visible and set only by
 * the constructor.
 */
package net.milenix.facebookimporter;

import us.monoid.json.JSONObject;

class FBPair {
  JSONObject facebookImageJSON;
  int index;

  public FBPair(int index, JSONObject facebookImageJSON) {
    this.facebookImageJSON = facebookImageJSON;
   this.index = index;
  }
}
