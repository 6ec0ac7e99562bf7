// Stand-in for AndEngine's IResolutionPolicy: type only.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
