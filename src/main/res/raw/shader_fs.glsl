precision mediump float;
uniform sampler2D tex1;
varying vec2 vTexCoord;

void main()
{
    gl_FragColor = texture2D(tex1, vTexCoord);
}
