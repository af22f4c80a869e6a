// tex1 holds the start view, tex2 the end view captured at twice the field of view. As alpha
// falls from 1 to 0 the start view zooms towards its centre and fades into the end view, which
// narrows to the centre half.
precision mediump float;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform float alpha;
varying vec2 vTexCoord;

void main()
{
    float progress = 1.0 - alpha;
    vec2 startCoord = 0.5 + (vTexCoord - 0.5) / (1.0 + progress);
    vec2 endCoord = 0.5 + (vTexCoord - 0.5) * (1.0 - 0.5 * progress);
    gl_FragColor = mix(texture2D(tex2, endCoord), texture2D(tex1, startCoord), alpha);
}
