package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  the sets of locating strategies, by name. */
public final class StrategyFactory {
    private StrategyFactory() {
    }

    public static CppVectorOfStrings getProximityOnlyStrategies(InputManager inputManager) {
        CppVectorOfStrings strategies = new CppVectorOfStrings();
        strategies.add("proximity");
        return strategies;
    }

    public static CppVectorOfStrings getKNNOnlyStrategies(InputManager inputManager) {
        CppVectorOfStrings strategies = new CppVectorOfStrings();
        strategies.add("knn");
        return strategies;
    }
}
