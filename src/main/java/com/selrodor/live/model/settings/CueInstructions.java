/*
 * Declares an empty public class in the settings model package, with no fields or methods.
 */
package com.selrodor.live.model.settings;

public class CueInstructions {
}
