// Stands in for the AddApptr ad SDK's PlacementSize, which no package registry serves.
// Ads are not rebuilt; only the size this app asks for is here.
package com.intentsoftware.addapptr;

public enum PlacementSize {
	Fullscreen
}
