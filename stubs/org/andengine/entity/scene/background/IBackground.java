// Stand-in for AndEngine's IBackground: type only.
package org.andengine.entity.scene.background;

public interface IBackground {
}
