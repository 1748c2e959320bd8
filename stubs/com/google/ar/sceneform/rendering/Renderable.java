// Stand-in for Sceneform (a renderer, not rebuilt here): something a node draws.
package com.google.ar.sceneform.rendering;

public class Renderable {
}
