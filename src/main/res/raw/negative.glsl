// Negative filter for a textured quad (pair with shader_vs).
precision mediump float;
uniform sampler2D tex1;
varying vec2 vTexCoord;

void main()
{
    vec4 color = texture2D(tex1, vTexCoord);
    gl_FragColor = vec4(1.0 - color.rgb, color.a);
}
