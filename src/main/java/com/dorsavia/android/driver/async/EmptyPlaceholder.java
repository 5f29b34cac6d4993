/*
 * Declares an empty package-private class with no members.
 */
package com.dorsavia.android.driver.async;

class EmptyPlaceholder {}
