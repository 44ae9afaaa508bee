/**
 * Hands out one object per Class, built on first request with the no-argument constructor and
 * cached in a static table; main's two lookups return the same buffer.
 */
public class Singleton {
	protected Singleton(){}
	private static java.util.Hashtable tbl = new java.util.Hashtable();
	public static synchronized Object getInstance(Class cls){
		Object ret = tbl.get(cls);
		if (ret == null){
			try {
				// On failure nothing is cached and null is returned.
				ret = cls.newInstance();
				tbl.put(cls,ret);
			} catch (IllegalAccessException ee){
			} catch (InstantiationException ee){
			}
		}
		return ret;
	}
	public static void main(String[] args) throws ClassNotFoundException{
		StringBuffer s0 = 
			(StringBuffer)Singleton.getInstance(Class.forName("java.lang.StringBuffer"));
		s0.append("test dayo");
		System.out.println("s0="+s0);

		StringBuffer s1 = 
			(StringBuffer)Singleton.getInstance(Class.forName("java.lang.StringBuffer"));
		System.out.println("s1="+s1);
	}
}
