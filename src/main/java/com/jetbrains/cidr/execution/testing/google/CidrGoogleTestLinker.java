/*
 * Parses a Google Test name into its suite, numeric index ("order"), test and "where" clause, then
 * writes it out as "kind:name" parts joined by "/". The static helpers read such paths back: they
 * split them with CidrTestScopeElementImpl.splitPath, which cuts only before a "kind:" part, so a
 * "/" inside a name survives.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Google Test name as printed in suite and RUN lines: suite, typed index, test and "where ..." text. */
public class CidrGoogleTestLinker {
  // "Prefix/Typed/0.IsSmall", "Typed/0, where TypeParam = int", "Words/Param.Short/1"
  @NonNls private static final Pattern NAME = Pattern.compile("([^.]+?)(?:/(\\d+))?(?:\\.([^,]+))?(?:, (where .*))?", Pattern.DOTALL);
  @NonNls private static final String DISABLED_PREFIX = "DISABLED_";

  private final String mySuite;
  private final String myOrder;
  private final String myTest;
  private final String myWhere;

  /**
   * Order, test and where are null when the name lacks them: "Typed/0, where TypeParam = int" has
   * no test.
   */
  private CidrGoogleTestLinker(@NotNull String suite, @Nullable String order, @Nullable String test, @Nullable String where) {
    mySuite = suite;
    myOrder = order;
    myTest = test;
    myWhere = where;
  }

  @Nullable
  public static CidrGoogleTestLinker parseTestOut(@NotNull String name) {
    // NAME's suite group is lazy, so "Prefix/Typed/0.IsSmall" gives suite "Prefix/Typed", order
    // "0" and test "IsSmall". "Words/Param.Short/1, where GetParam() = a.b" gives suite
    // "Words/Param", test "Short/1" and where "where GetParam() = a.b". An empty name cannot match
    // at least one suite character, so the result is null.
    Matcher matcher = NAME.matcher(name);
    if (!matcher.matches()) return null;
    return new CidrGoogleTestLinker(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
  }

  @NotNull
  public String getPath() {
    // "Typed/0, where TypeParam = int" gives "suite:Typed/order:0/orderName:where TypeParam =
    // int".
    List<String> parts = new ArrayList<>();
    parts.add("suite:" + mySuite);
    if (myOrder != null) parts.add("order:" + myOrder);
    if (myTest != null) parts.add("test:" + myTest);
    if (myWhere != null) parts.add("orderName:" + myWhere);
    return String.join(CidrTestScopeElement.SEPARATOR, parts);
  }

  @Nullable
  public String getOrderName() {
    // Order "0" and where "where TypeParam = int" give "0, where TypeParam = int". With no where
    // clause, the order alone is returned, which may be null.
    return myWhere == null ? myOrder : myOrder + ", " + myWhere;
  }

  public static boolean isTest(@NotNull String location) {
    List<String> parts = CidrTestScopeElementImpl.splitPath(location);
    int last = parts.size() - 1;
    // A trailing orderName part is skipped, but only when it is not the sole part. So
    // "suite:Typed/order:0/orderName:..." is judged by "order:0" and gives false.
    if (last > 0 && parts.get(last).startsWith("orderName:")) last--;
    return parts.get(last).startsWith("test:");
  }

  /** Whether a suite or test name starts with "DISABLED_", also after a prefix such as "Inst/". */
  public static boolean isDisabled(@Nullable String locationUrl) {
    if (locationUrl == null) return false;
    for (String part : CidrTestScopeElementImpl.splitPath(locationUrl)) {
      Pair<String, String> kindAndName = splitByFirst(part, ":");
      String name = getNonNullName(kindAndName.second);
      if (("suite".equals(kindAndName.first) || "test".equals(kindAndName.first)) &&
          (name.startsWith(DISABLED_PREFIX) || name.contains("/" + DISABLED_PREFIX))) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static Pair<String, String> splitByFirst(@NotNull String text, @NotNull String separator) {
    int index = text.indexOf(separator);
    // Only the first separator splits: "suite:A:B" gives ("suite", "A:B"), and "plain" gives
    // ("plain", null).
    return index < 0 ? Pair.pair(text, null) : Pair.pair(text.substring(0, index), text.substring(index + separator.length()));
  }

  @NotNull
  public static String getNonNullName(@Nullable String name) {
    // A null name becomes "", so the prefix checks above never see null.
    return StringUtil.notNullize(name);
  }
}
