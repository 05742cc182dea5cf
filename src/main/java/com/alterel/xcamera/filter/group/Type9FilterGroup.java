package com.alterel.xcamera.filter.group;

/**
 * Group for stickers of version -9; draws them as the effect group does.
 */
public class Type9FilterGroup extends EffectFilterGroup {
}
