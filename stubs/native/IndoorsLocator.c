/* Stand-in for the native libIndoorsLocator: an empty library, so that
 * System.loadLibrary("IndoorsLocator") succeeds. The locator itself is the
 * Java stand-in in stubs/com/norlavik/locator. */
