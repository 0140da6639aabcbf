/*
 * Empty class with no fields or methods, so it adds no behaviour.
 */
package com.garrenex.iscsigw.listener;

public class VolumeEntityListener {
}
