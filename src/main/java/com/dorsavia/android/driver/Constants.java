/*
 * Declares an empty final class with no constants or members.
 */
package com.dorsavia.android.driver;

public final class Constants {
}
