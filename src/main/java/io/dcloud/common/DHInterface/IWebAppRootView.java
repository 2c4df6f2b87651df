package io.dcloud.common.DHInterface;

/**
 * The view that holds a running web app's pages.
 */
public interface IWebAppRootView {
}
