precision mediump float;
uniform vec4 drawColor;

void main()
{
    gl_FragColor = drawColor;
}
