package io.dcloud.common.DHInterface;

/**
 * A feature whose public methods (IWebview, JSONArray) the JS bridge calls by name.
 */
public class StandardFeature extends BaseFeature {
}
