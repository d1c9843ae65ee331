uniform mat4 u_Matrix;
attribute vec3 a_Position;
varying vec3 v_Position;

void main()
{
    // Cube maps look up in a left-handed frame, so z is flipped.
    v_Position = a_Position;
    v_Position.z = -v_Position.z;

    // z = w puts every fragment on the far plane, so no part of the cube is clipped as near.
    gl_Position = u_Matrix * vec4(a_Position, 1.0);
    gl_Position = gl_Position.xyww;
}
