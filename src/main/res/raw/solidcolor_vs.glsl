// One colour for every vertex; drawn as points by the placeholder sphere.
uniform mat4 worldViewProjection;
attribute vec4 position;

void main()
{
    gl_PointSize = 2.0;
    gl_Position = worldViewProjection * position;
}
