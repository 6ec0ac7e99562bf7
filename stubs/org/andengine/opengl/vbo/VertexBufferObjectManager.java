// Stand-in for AndEngine's VertexBufferObjectManager: type only (nothing is drawn).
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
