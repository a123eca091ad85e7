/*
 * Checks that names become "kind:name" paths, that an empty name fails to parse, that isTest looks
 * past a trailing orderName part, and that DISABLED_ counts only at a name's start or after "/".
 */
package com.jetbrains.cidr.execution.testing.google;

import org.junit.Test;

import static com.jetbrains.cidr.execution.testing.google.CidrGoogleTestLinker.*;
import static org.junit.Assert.*;

public class CidrGoogleTestLinkerTest {
  @Test
  public void namesBecomePathsAndDisabledNodesAreFound() {
    assertEquals("suite:Prefix/Typed/order:0/test:IsSmall", parseTestOut("Prefix/Typed/0.IsSmall").getPath());
    assertEquals("suite:Words/Param/test:Short/1/orderName:where GetParam() = a.b",
                 parseTestOut("Words/Param.Short/1, where GetParam() = a.b").getPath());
    assertNull(parseTestOut(""));
    assertTrue(isTest("suite:Typed/order:0/test:IsSmall/orderName:where TypeParam = int"));
    assertFalse(isTest("suite:Typed/order:0/orderName:where TypeParam = int"));
    // "gtest:/" becomes its own part, and "_DISABLED_" is neither at the start of the name nor
    // after "/".
    assertFalse(isDisabled("gtest://suite:Math/test:Adds_DISABLED_"));
  }
}
