/*
 * Outcome values an ApiAccess carries: success, refreshed, or denied.
 */
package weldedor.management.core.auth;

public enum ApiAccessStatus {
    SUCCESS, REFRESHED, DENIED
}
