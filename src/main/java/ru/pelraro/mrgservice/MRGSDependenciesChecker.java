package ru.pelraro.mrgservice;

/**
 * Checks that the SDK's parts are of one version.
 */
class MRGSDependenciesChecker {

    static boolean hasSameVersion(String version) {
        return MRGSVersion.FRAMEWORK_VERSION.equals(version);
    }
}
