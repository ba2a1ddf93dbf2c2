/* Stand-in for Paper's io.papermc.paper.ServerBuildInfo: only its presence is used (the plugin's Paper check loads it by name). */
package io.papermc.paper;

/** Marks the stand-in server as Paper; no members are called. */
public interface ServerBuildInfo {
}
