/*
 * Returns a GL10 proxy that draws nothing; unlike a real context, glGetString gives an empty
 * string and queries that fill arrays leave them untouched.
 */
package com.lormelix.jewelsfreenew;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0 context (GL10), which Robolectric does not provide. It
 * draws nothing: glGenTextures hands out new texture names, every other call answers zero, false
 * or null.
 */
public final class StubGL
{
    private StubGL()
    {
    }

    public static GL10 create()
    {
        final int[] nextName = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures"))
                    {
                        int count = (Integer) args[0];
                        for (int i = 0; i < count; i++)
                        {
                            if (args[1] instanceof int[])
                            {
                                ((int[]) args[1])[(Integer) args[2] + i] = nextName[0]++;
                            }
                            else
                            {
                                ((IntBuffer) args[1]).put(nextName[0]++);
                            }
                        }
                        return null;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == int.class)
                    {
                        return 0;
                    }
                    if (type == boolean.class)
                    {
                        return method.getName().equals("equals") && proxy == args[0];
                    }
                    if (type == float.class)
                    {
                        return 0f;
                    }
                    return type == String.class ? "" : null;
                });
    }
}
