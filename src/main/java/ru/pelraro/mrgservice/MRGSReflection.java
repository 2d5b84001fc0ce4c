/*
 * Wraps Java reflection so callers can do five things by name: load classes, read and write public
 * static fields, call public static and instance methods, look up enum constants and build
 * objects. Every class lookup goes through ReflectionCache, which keeps each loaded Class in a
 * static map for the life of the process. Each failure is logged through MRGSLog and becomes a
 * null or no-op result. When THROW_EXCEPTIONS is set, the failure is instead rethrown wrapped in
 * RuntimeException. Objects created here come back inside Instance, whose invokeMethod calls
 * methods on the wrapped object.
 */
package ru.pelraro.mrgservice;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class MRGSReflection
{
    // Read by every catch block below. When false, a failure is logged and returns null or
    // nothing; when true, it is rethrown wrapped in RuntimeException after logging.
    static boolean THROW_EXCEPTIONS = false;

    static class ReflectionCache
    {
        private static final Map<String, Class> CLASS_CACHE = new Hashtable<>();

        static Class<?> getClass(String className) throws ClassNotFoundException
        {
            // A name that fails to load throws before put, so unknown classes are never cached and
            // Class.forName runs again on every call for them.
            if(CLASS_CACHE.containsKey(className))
            {
                return CLASS_CACHE.get(className);
            }
            else
            {
                Class c = Class.forName(className);
                CLASS_CACHE.put(className, c);
                return c;
            }
        }
    }

    // Holds one object, made by createInstance or passed in, so several methods can be invoked on
    // it by name; the held object is null when creation failed.
    @SuppressWarnings("WeakerAccess")
    static class Instance
    {
        private Object mInstance = null;

        Instance()
        {
        }

        Instance(Object instance)
        {
            mInstance = instance;
        }

        Object getOriginalInstance()
        {
            return mInstance;
        }

        /**
         * Needs an accessible no-argument constructor; errors propagate to createInstance, which
         * logs them.
         */
        private void create(Class<?> clazz) throws IllegalAccessException, InstantiationException
        {
            mInstance = clazz.newInstance();
        }

        /**
         * getConstructor only finds public constructors whose parameter types match argsTypes
         * exactly and in order.
         */
        private void create(Class<?> clazz, Class<?>[] argsTypes, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
        {
            mInstance = clazz.getConstructor(argsTypes).newInstance(args);
        }

        Object invokeMethod(String methodName)
        {
            return invokeMethod(methodName, new Class[0], new Object[0]);
        }

        /**
         * Looks up a public method, inherited ones included, on the runtime class of the held
         * object. Null comes back on failure but also for void methods or null results, so null
         * alone does not prove the call failed.
         */
        Object invokeMethod(String methodName, Class<?>[] argsTypes, Object... args)
        {
            // This check runs before the try, so a count mismatch throws even when
            // THROW_EXCEPTIONS is false.
            if(args != null && args.length != argsTypes.length)
            {
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
            }

            // Reached when createInstance failed; this path logs and returns null even when
            // THROW_EXCEPTIONS is true.
            if(mInstance == null)
            {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                return null;
            }

            try
            {
                // An exception thrown inside the target method arrives wrapped in
                // InvocationTargetException and is handled by the catch below like a lookup error.
                return mInstance.getClass().getMethod(methodName, argsTypes).invoke(mInstance, args);
            }
            catch(Exception e)
            {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), methodName), e);
                if(THROW_EXCEPTIONS)
                    throw new RuntimeException(e);

                return null;
            }
        }
    }

    @SuppressWarnings("RedundantThrows")
    private MRGSReflection()
    {
    }

    // A successful check also caches the class. Class.forName runs the class's static initializer
    // on first load.
    public static boolean isClassExists(String className)
    {
        try
        {
            ReflectionCache.getClass(className);
            return true;
        }
        catch(ClassNotFoundException ignored)
        {}

        return false;
    }

    // getField only sees public fields, and the null target only works for a static field.
    static void setStaticField(String className, String fieldName, Object value)
    {
        try
        {
            ReflectionCache.getClass(className).getField(fieldName).set(null, value);
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", className, fieldName), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
    }

    static Object invokeDynamicMethod(Object instance, String methodName)
    {
        return invokeDynamicMethod(instance, methodName, new Class[0], new Object[0]);
    }

    // Same lookup and null-result rules as Instance.invokeMethod, applied to any object passed in.
    static Object invokeDynamicMethod(Object instance, String methodName, Class<?>[] argsTypes, Object... args)
    {
        if(args != null && args.length != argsTypes.length)
        {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
        }

        Object rc = null;
        try
        {
            rc = instance.getClass().getMethod(methodName, argsTypes).invoke(instance, args);
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", instance.getClass().getName(), methodName), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }

        return rc;
    }

    static void invokeStaticMethod(String className, String methodName)
    {
        invokeStaticMethod(className, methodName, new Class[0], new Object[0]);
    }

    // The invoked method's result is discarded; invokeStaticMethodWithResult returns it. Static
    // methods are invoked with a null target.
    static void invokeStaticMethod(String className, String methodName, Class<?>[] argsTypes, Object... args)
    {
        if(args != null && args.length != argsTypes.length)
        {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
        }

        try
        {
            ReflectionCache.getClass(className).getMethod(methodName, argsTypes).invoke(null, args);
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }
    }

    static Object invokeStaticMethodWithResult(String className, String methodName)
    {
        return invokeStaticMethodWithResult(className, methodName, new Class[0], new Object[0]);
    }

    // Returns null both on failure and when the static method is void or returns null.
    static Object invokeStaticMethodWithResult(String className, String methodName, Class<?>[] argsTypes, Object... args)
    {
        if(args != null && args.length != argsTypes.length)
        {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", argsTypes.length, args.length));
        }

        Object rc = null;
        try
        {
            rc = ReflectionCache.getClass(className).getMethod(methodName, argsTypes).invoke(null, args);
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }

        return rc;
    }

    static Object getStaticField(String className, String fieldName)
    {
        Object rc = null;
        try
        {
            rc = ReflectionCache.getClass(className).getField(fieldName).get(null);
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", className, fieldName), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }

        return rc;
    }

    // Returns the constant whose name() equals enumConstant exactly, case included. A non-enum
    // class or a name with no match gives null, and neither case is logged.
    static Object getEnumValue(String className, String enumConstant)
    {
        try
        {
            Class<?> clazz = ReflectionCache.getClass(className);
            if(!clazz.isEnum())
            {
                return null;
            }

            Enum[] enums = ((Class<Enum>)clazz).getEnumConstants();
            for(final Enum it : enums)
            {
                if(it.name().equals(enumConstant))
                {
                    return it;
                }
            }
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", className, enumConstant), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }

        return null;
    }

    // Always returns an Instance; on failure with THROW_EXCEPTIONS false it wraps null, so a later
    // invokeMethod logs and returns null instead of throwing.
    static Instance createInstance(String className)
    {
        Instance instance = new Instance();
        try
        {
            instance.create(ReflectionCache.getClass(className));
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }

        return instance;
    }

    // argsTypes must list the constructor's parameter types in order. Failures are handled the
    // same way as in the no-argument form.
    static Instance createInstance(String className, Class<?>[] argsTypes, Object... args)
    {
        Instance instance = new Instance();
        try
        {
            instance.create(ReflectionCache.getClass(className), argsTypes, args);
        }
        catch(Exception e)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
            if(THROW_EXCEPTIONS)
                throw new RuntimeException(e);
        }

        return instance;
    }
}
