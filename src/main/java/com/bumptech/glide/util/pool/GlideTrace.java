package com.bumptech.glide.util.pool;

// Tracing is disabled; every trace call is a no-op.
public final class GlideTrace {
  // Maximum length of a trace section name.
  private static final int b = 127;
  private static final boolean a = false;

  // Cuts section names that are longer than the maximum length.
  private static String b(String sectionName) {
    if (sectionName.length() > b) {
      return sectionName.substring(0, b - 1);
    }
    return sectionName;
  }

  private GlideTrace() {
    // Utility class.
  }

  /**
   * Every overload ignores its arguments, so no section name is ever cut or formatted and tracing
   * never reaches the platform.
   */
  public static void a(String sectionName) {}

  public static void a() {}

  public static void a(String fmt, Object arg) {}

  public static void a(String fmt, Object arg1, Object arg2) {}

  public static void a(String fmt, Object arg1, Object arg2, Object arg3) {}
}
