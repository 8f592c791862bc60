/*
 * Declares an empty class with no members or behavior.
 */
package com.jalrania.platyFramework;

public class ptyKakaoApiAdapter {
}
