package com.alterel.xcamera.filter.group;

/**
 * Group for stickers of version -10; draws them as the effect group does.
 */
public class Type10FilterGroup extends EffectFilterGroup {
}
