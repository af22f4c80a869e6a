// Textured geometry: preview cube, full-resolution tiles, slinks and world tags.
uniform mat4 worldViewProjection;
attribute vec4 position;
attribute vec2 texCoord;
varying vec2 vTexCoord;

void main()
{
    vTexCoord = texCoord;
    gl_Position = worldViewProjection * position;
}
