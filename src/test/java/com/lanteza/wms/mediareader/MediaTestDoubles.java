package com.lanteza.wms.mediareader;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.io.IRandomAccessReader;

/**
 * Test doubles of interfaces whose program objects the reader tests can't build: each method answers
 * from a map by name, else with the type's empty value.
 */
public class MediaTestDoubles
{
	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == int.class || r == short.class || r == byte.class)
				return 0;
			if (r == long.class)
				return 0L;
			if (r == double.class || r == float.class)
				return r == double.class ? 0.0 : 0.0f;
			return null;
		});
	}

	/**
	 * A reader over bytes in memory: read, seek, getFilePointer and length as a file would answer them.
	 */
	public static IRandomAccessReader reader(byte[] data)
	{
		long[] pos = new long[1];
		return (IRandomAccessReader)Proxy.newProxyInstance(IRandomAccessReader.class.getClassLoader(), new Class<?>[]{IRandomAccessReader.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "seek":
				pos[0] = (Long)args[0];
				return null;
			case "getFilePointer":
				return pos[0];
			case "length":
				return (long)data.length;
			case "read":
				int len = (int)Math.max(0, Math.min((Integer)args[2], data.length - pos[0]));
				System.arraycopy(data, (int)pos[0], (byte[])args[0], (Integer)args[1], len);
				pos[0] += len;
				return len;
			case "getPath":
				return "memory";
			default:
				return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
			}
		});
	}

	public static Map<String, Object> answers(Object... nameValues)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2)
			map.put((String)nameValues[i], nameValues[i + 1]);
		return map;
	}
}
