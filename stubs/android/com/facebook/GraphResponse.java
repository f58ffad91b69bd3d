// Stands in for the Facebook SDK's Graph API response; GraphRequest's stand-in answers with the
// profile itself, so this carries nothing more.
package com.facebook;

/**
 * Empty, unlike the SDK's GraphResponse, which carries getError() and the raw JSON.
 */
public class GraphResponse {
}
