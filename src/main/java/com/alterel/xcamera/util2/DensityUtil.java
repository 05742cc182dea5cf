package com.alterel.xcamera.util2;

/**
 * The Context-taking dp conversions; DensityUtil2 holds the code.
 */
public class DensityUtil extends DensityUtil2 {
}
