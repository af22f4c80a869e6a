// Picking pass: each selectable object is drawn in its own key colour.
uniform mat4 worldViewProjection;
attribute vec4 position;

void main()
{
    gl_Position = worldViewProjection * position;
}
