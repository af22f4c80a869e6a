// Sepia filter for a textured quad (pair with shader_vs).
precision mediump float;
uniform sampler2D tex1;
varying vec2 vTexCoord;

void main()
{
    vec4 color = texture2D(tex1, vTexCoord);
    float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(grey * vec3(1.07, 0.74, 0.43), color.a);
}
