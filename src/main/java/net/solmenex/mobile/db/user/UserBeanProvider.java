package net.solmenex.mobile.db.user;

import android.content.Context;

import com.db4o.query.Query;

import java.util.Iterator;
import java.util.List;

import net.solmenex.mobile.model.UserBean;

/**
 * Keeps a single UserBean in its store.
 */
public class UserBeanProvider extends DB4oHelper {

	private static UserBeanProvider provider = null;

	private UserBeanProvider(Context ctx) {
		super(ctx);
	}

	public static synchronized UserBeanProvider getInstance(Context ctx) {
		if (provider == null) {
			provider = new UserBeanProvider(ctx);
		}
		return provider;

	}

	/**
	 * Only the first existing UserBean is deleted before the new one is stored.
	 */
	public synchronized void store(UserBean model) {

		Query query = db().query();
		query.constrain(UserBean.class);
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		if (iterator.hasNext()) {
			UserBean saveBean = (UserBean) iterator.next();
			db().delete(saveBean);
		}
		db().store(model);
		close();

	}

	/**
	 * Never returns null. An empty store yields a fresh UserBean.
	 */
	public synchronized UserBean load() {
		UserBean bean = new UserBean();

		Query query = db().query();
		query.constrain(UserBean.class);
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();

		if (iterator.hasNext()) {
			bean = (UserBean) iterator.next();
		}

		close();
		return bean;
	}

}
