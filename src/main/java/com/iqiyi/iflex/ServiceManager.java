/*
 * Runs plugin Service classes inside the host process by driving their lifecycle by hand.
 * createService loads the class through the plugin's ClassLoader, calls the hidden Service.attach
 * by reflection and then onCreate. It registers a ServiceRecord keyed by component, along with a
 * start counter. Start and stop toggle the record's started flag. Bind and unbind track each
 * client IServiceConnection binder in two places: per service in IntentBindRecord.clients, and per
 * client in serviceConnections. onBind runs only until a non-null binder has been cached; later
 * clients receive the cached binder through IServiceConnection.connected. destroyService removes
 * the record and calls onDestroy only when the service is neither started nor bound.
 */
package com.iqiyi.iflex;

import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.iqiyi.iflex.b.IflexHelper;
import com.iqiyi.iflex.b.ReflectUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceManager {

	/**
	 * 记录所有启动的Service
	 * <p>
	 * 注意：若多个Activity通过bindService()连接同一个Service，那么绑定信息在此map中会被
	 * 多次绑定{@link #addServiceConnection}，但是只执行一次{@link Service#onBind(Intent)}，并且在
	 * 解绑{@link #handleUnbindService}时，只有在该Service所有连接的Activity都进行解绑后，才会执行
	 * 一次{@link Service#onUnbind(Intent)}解绑。
	 * </p>
	 */
	private ArrayMap<ComponentName, ServiceRecord> serviceRecords = new ArrayMap<>();

	/**
	 * Holds the next startId for each record. It starts at 0 in putServiceRecord, so the first
	 * onStartCommand receives startId 0, the second 1, and so on.
	 */
	private ArrayMap<ServiceRecord, AtomicInteger> startCounts = new ArrayMap<>();

	/**
	 * 记录所有进行过连接或者bindService的Activity
	 */
	private final ArrayMap<IBinder, ArrayMap<ComponentName, IntentBindRecord>> serviceConnections = new ArrayMap<>();

	/**
	 * 指定的IServiceConnection是否与某个Service绑定过
	 * @param serviceConnection 客户端IServiceConnection的Binder
	 * @return true 表示已记录该连接
	 */
	public boolean hasServiceConnection(IBinder serviceConnection) {
		if (serviceConnection == null) {
			return false;
		}
		return serviceConnections.containsKey(serviceConnection);
	}

	/**
	 * 启动Service，必要时先创建，然后调用{@link Service#onStartCommand(Intent, int, int)}
	 * @param component 目标Service
	 * @param pluginApk 用于创建Service实例的插件包
	 */
	void handleStartService(ComponentName component, Intent intent, PluginApk pluginApk) {
		// Returns the existing record or creates, attaches and onCreate()s a new one. A null
		// result, from a bad plugin or class, makes the start a silent no-op.
		ServiceRecord record = createService(pluginApk, component);
		if (record != null) {
			if (!record.isStarted()) {
				record.setStarted(true);
			}
			int startId = startCounts.get(record).getAndIncrement();
			// startFlags is always passed as 0, whether or not this is the first start.
			record.service.onStartCommand(intent, 0/*startFlags*/, startId);
		}
	}

	/**
	 * 停止Service
	 */
	void handleStopService(ComponentName component) {
		ServiceRecord record = serviceRecords.get(component);
		if (record == null) {
			Log.e("iFlex.ServiceManager", "handleStopService: error: "+component+" not found.");
			return ;
		}
		if (record.isStarted()) {
			record.setStarted(false);
		}
		// destroyService also requires the service to be unbound, so stopping a service that still
		// has bound clients leaves it alive until the last client unbinds.
		destroyService(record);
	}

	/**
	 * 绑定Service
	 *
	 * @param component 要绑定的目标Service
	 * @param remoteServiceInfo 其extras中携带客户端IServiceConnection的Intent
	 * @param service 传给{@link Service#onBind(Intent)}的Intent
	 * @param pluginApk 用于启动插件Service实现的插件包
	 */
	void handleBindService(ComponentName component, Intent remoteServiceInfo, Intent service, PluginApk pluginApk) {
		final ServiceRecord record = createService(pluginApk, component);
		if (record != null) {
			// The extras of remoteServiceInfo carry the client's IServiceConnection binder, which
			// notifyConnected reads under the same key used in handleUnbindService.
			notifyConnected(record, service, remoteServiceInfo.getExtras(), component);
		}
	}

	void handleUnbindService(Intent remoteServiceInfo) {
		final Bundle extra = remoteServiceInfo.getExtras();
		IBinder serviceConnection = IflexHelper.getBinder(extra, "IFLEX_BUNDLE_KEY_SERVICE_CONNECTION");
		if (hasServiceConnection(serviceConnection)) {
			// Removes every binding this client holds, across all components, not just one
			// service.
			removeServiceConnection(serviceConnection);
		}
	}

	private void putServiceRecord(ComponentName component, ServiceRecord record) {
		// Both maps are updated under one lock so that each registered record has a start counter
		// from the moment it becomes visible.
		synchronized (serviceRecords) {
			serviceRecords.put(component, record);
			startCounts.put(record, new AtomicInteger(0));
		}
	}

	private ServiceRecord removeServiceRecord(ComponentName component) {
		ServiceRecord record;
		synchronized (serviceRecords) {
			record = serviceRecords.remove(component);
			// If the component was not registered, record is null and removing it from startCounts
			// changes nothing.
			startCounts.remove(record);
		}
		return record;
	}

	/**
	 * @param component 要判断的Service
	 * @return true if a ServiceRecord for the component
     */
	boolean hasServiceRecord(ComponentName component) {
		return serviceRecords.containsKey(component);
	}

	/**
	 *
	 * @param clientBinder 客户端IServiceConnection的Binder
	 * @param service 绑定使用的Intent
	 * @param component 目标Service
	 * @return true 表示需要执行{@link Service#onBind(Intent)}
	 */
	private boolean addServiceConnection(IBinder clientBinder, Intent service, ComponentName component) {
		Log.d("iFlex.ServiceManager", "addServiceConnection");
		// Returning false tells notifyConnected not to call onBind. The same result is used for a
		// duplicate binding further down.
		if (clientBinder == null || service == null || component == null) {
			Log.e("iFlex.ServiceManager", "addServiceConnection: error: Params cannot be null!");
			return false;
		}

		ArrayMap<ComponentName, IntentBindRecord> connections = serviceConnections.get(clientBinder);

		if (connections == null) {
			connections = new ArrayMap<>();
			serviceConnections.put(clientBinder, connections);
		}

		// A client that binds the same component twice keeps one entry, and the second bind is
		// answered with the cached binder only.
		IntentBindRecord r = connections.get(component);

		if (r != null) {
			Log.d("iFlex.ServiceManager", "addServiceConnection: bind connection already exists: " +
					"component: " + component + ", clientBinder: " + clientBinder);
			return false;
		}

		ServiceRecord serviceRecord = serviceRecords.get(component);

		if (null == serviceRecord) {
			// The record must already exist, which holds on the handleBindService path because
			// createService runs first.
			throw new IllegalStateException("addServiceConnection failed! Service must be created before.");
		}

		// All clients of a service share one IntentBindRecord. It is built from the first
		// binding's intent, so later bind intents do not change the filter passed to onUnbind.
		serviceRecord.addBinding(component, service, clientBinder);
		connections.put(component, serviceRecord.bindRecord);

		Log.d("iFlex.ServiceManager", "addServiceConnection: bind connection added success: " +
				"component: " + component + ", clientBinder: " + clientBinder);

		dumpState();

		// only first connect will execute Service.onBind()
		return !serviceRecord.bindRecord.hasBound;
	}

	private boolean removeServiceConnection(IBinder serviceConnection) {
		Log.d("iFlex.ServiceManager", "removeServiceConnection");
		if (serviceConnection == null) {
			Log.e("iFlex.ServiceManager", "removeServiceConnection: error: Params cannot be null!");
		} else {
			// The client's whole entry is dropped first. Each component it was bound to is then
			// visited once.
			ArrayMap<ComponentName, IntentBindRecord> connections = serviceConnections.remove(serviceConnection);
			if (connections == null) {
				Log.e("iFlex.ServiceManager", "removeServiceConnection: error: " + serviceConnection + " not exits in mServiceConnections");
			} else {
				for (IntentBindRecord record : connections.values()) {
					ServiceRecord serviceRecord = serviceRecords.get(record.component);
					// removeClient reports true only when this was the service's last client, so
					// onUnbind runs once per full unbind.
					boolean doUnbind = serviceRecord.bindRecord.removeClient(serviceConnection);
					if (doUnbind) {
						unbindService(serviceRecord);
					}
				}
			}
			dumpState();
			// Returns true even when the client was not found, as long as the binder was non-null.
			return true;
		}
		return false;
	}

	private void unbindService(ServiceRecord record) {
		// The intent from the first binding is the one handed to onUnbind.
		Intent connectIntent = record.bindRecord.filter.getIntent();
		if (record.bindRecord.bound) {
			record.bindRecord.bound = false;
			// The onUnbind result is kept in rebindRequired.
			record.bindRecord.rebindRequired = record.service.onUnbind(connectIntent);
		}

		if (record.isBound()) {
			record.setBound(false);
		}
		// If the service was also started, destroyService leaves it registered. hasBound stays
		// true, so a later client is served the cached binder without a new onBind.
		destroyService(record);
	}

	private void destroyService(ServiceRecord record) {
		if (record == null) {
			Log.e("iFlex.ServiceManager", "handleDestroy: error: " + record + " not found.");
		}

		// The record leaves the map before onDestroy is called. An exception from onDestroy is
		// only logged, so the service is forgotten either way.
		if (!record.isStarted() && !record.isBound()) {
			removeServiceRecord(record.component);
			try {
				record.service.onDestroy();
			} catch (Exception e) {
				Log.e("iFlex.ServiceManager", "Unable to stop service " + record.component + ": " + e.toString());
			}
		}
	}

	private void notifyConnected(ServiceRecord record, Intent service, Bundle remoteServiceInfo, ComponentName component) {
		try {
			IBinder serviceConnection = IflexHelper.getBinder(remoteServiceInfo, "IFLEX_BUNDLE_KEY_SERVICE_CONNECTION");
			// addServiceConnection returns false for a repeated client/component pair, or once a
			// non-null binder has been cached.
			boolean doBind = addServiceConnection(serviceConnection, service, component);
			IBinder binder = null;

			if (doBind) {
				if (!record.bindRecord.bound) {
					record.bindRecord.bound = true;
				}
				binder = record.service.onBind(service);
				// setBinder keeps only the first non-null result. If onBind returns null, the next
				// new client triggers onBind again.
				IntentBindRecord intentServiceRecord = serviceRecords.get(component).bindRecord;
				if (intentServiceRecord == null) {
					throw new IllegalStateException("IntentBindRecord cannot be null after addServiceConnection.");
				}
				intentServiceRecord.setBinder(binder);
			}

			// bound is set for every successful connection, including those that reuse the cached
			// binder.
			if (!record.isBound()) {
				record.setBound(true);
			}

			// A client that did not trigger onBind gets the cached binder, which may still be null
			// if onBind has never returned one.
			if (binder == null) {
				binder = record.bindRecord.binder;
			}

			IServiceConnection sConnection = IServiceConnection.Stub.asInterface(serviceConnection);

			// API 26 及以上 IServiceConnection.connected()方法新增了一个参数，使用反射进行兼容
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Class<?> clazz = sConnection.getClass();
				Class<?>[] parameterTypes = new Class<?>[] {
						ComponentName.class,
						IBinder.class,
						boolean.class
				};
				Object[] args = new Object[] {
						component,
						binder,
						false
				};
				ReflectUtils.invokeMethod(clazz, "connected", sConnection, parameterTypes, args);
			} else {
				sConnection.connected(component, binder);
			}

		} catch (Exception e) {
			// Any failure, including the IllegalStateExceptions above, is only printed, and the
			// client then never receives connected().
			e.printStackTrace();
		}
	}

	/**
	 * 创建但不启动Service，{@link #handleStartService(ComponentName, Intent, PluginApk)}负责启动
	 *
	 * @param pluginApk 用于创建Service实例的插件包
	 * @param component 目标Service的ComponentInfo
     * @return 目标Service
     */
	private ServiceRecord createService(PluginApk pluginApk, ComponentName component) {
		ServiceRecord serviceRecord = null;

		if (pluginApk == null) {
			Log.e("iFlex.ServiceManager", "create: error: pluginApk is null");
		} else if (component == null) {
			Log.e("iFlex.ServiceManager", "create: error: component is null");
		} else {
			// An existing record is reused, so onCreate runs once per record lifetime, however
			// many starts or binds arrive.
			if (hasServiceRecord(component)) {
				serviceRecord = serviceRecords.get(component);
			} else {
				try {
					// create service instance by pluginApk
					ClassLoader classLoader = pluginApk.getClassLoader();
					// newInstance requires an accessible no-argument constructor. Any error here
					// is caught below and turns into a null record.
					Class<?> serviceClass = classLoader.loadClass(component.getClassName());
					Service target = (Service) serviceClass.newInstance();

					// attach service and call onCreate()
					serviceRecord = attachService(target, pluginApk, component);
				} catch (Throwable e) {
					e.printStackTrace();
					serviceRecord = null;
				}
			}
		}
		return serviceRecord;
	}

	private ServiceRecord attachService(Service service, PluginApk pluginApk, ComponentName component) {

		ActivityThread activityThread = IflexHelper.currentActivityThread();
		// Service.attach(Context context, ActivityThread aThread,
		//                   String className, IBinder token, Application application, Object activityManager)
		IApplicationThread aThread = activityThread.getApplicationThread();
		Application application = pluginApk.getApplication();
		// The token given to attach is the application thread's binder, shared by all plugin
		// services rather than one per service.
		IBinder token = aThread.asBinder();
		IActivityManager activityManager = iFlex.getActivityManager();

		// attach receives iFlex's context as the base context and the plugin's Application as the
		// application.
		ReflectUtils.callMethod(service.getClass(), "attach", service, new Class[]{
				Context.class,
				ActivityThread.class,
				String.class,
				IBinder.class,
				Application.class,
				Object.class
		}, iFlex.getContext(), activityThread, component.getClassName(), token, application, activityManager);

		// onCreate runs before the record is stored. If it throws, nothing is registered and
		// createService returns null.
		service.onCreate();

		ServiceRecord record = new ServiceRecord(component, service);
		// Registering also creates the record's start counter at 0.
		putServiceRecord(component, record);

		return record;
	}

	/**
	 * Logs the same bindings from both sides, per service (clients) and per client (components),
	 * so the two maps can be compared.
	 */
	private void dumpState() {

		StringBuilder sb = new StringBuilder("\n==== ServiceConnection in ServiceRecord ====");

		if (serviceRecords != null) {
			for (ComponentName key : serviceRecords.keySet()) {
				sb.append("\n-> [");
				sb.append(key.toString());
				sb.append("]:\n");

				final IntentBindRecord bindRecord = serviceRecords.get(key).bindRecord;
				if (bindRecord != null && bindRecord.clients != null && bindRecord.clients.size() > 0) {
					sb.append(bindRecord.clients.toString());
				}
			}
		}

		sb.append("\n\n==== ServiceConnection in mServiceConnections ====");

		if (serviceConnections != null) {
			for (IBinder binder : serviceConnections.keySet()) {

				sb.append("\n-> [");
				sb.append(binder.toString());
				sb.append("]:\n");
				ArrayMap<ComponentName, IntentBindRecord> connectionRecord = serviceConnections.get(binder);

				if (null != connectionRecord && connectionRecord.size() > 0) {

					ArrayList<ComponentName> serviceConnectionList = new ArrayList<>();
					serviceConnectionList.addAll(connectionRecord.keySet());
					sb.append(serviceConnectionList.toString());
				}
			}
		}
		Log.d("iFlex.ServiceManager", sb.append("\n\n").toString());
	}

	/**
	 * Per-service state: started is set by start and cleared by stop, while bound is set on
	 * connect and cleared on the last unbind. Together they decide when destroyService may remove
	 * it.
	 */
	final class ServiceRecord {

		final ComponentName component;

		final Service service;

		/**
		 * Stays null until the first addBinding, so code reading bindRecord assumes at least one
		 * bind has happened.
		 */
		IntentBindRecord bindRecord;

		private boolean started;

		/**
		 * 保存是否进行过绑定
		 * <p>
		 * 谨慎修改此变量{@link ServiceManager#unbindService(ServiceRecord)} {@link ServiceManager#notifyConnected(ServiceRecord, Intent, Bundle, ComponentName)}
		 * </p>
		 */
		private boolean bound;

		public ServiceRecord(ComponentName component, Service service) {
			this.component = component;
			this.service = service;
		}

		public boolean isStarted() {
			return started;
		}

		public void setStarted(boolean started) {
			this.started = started;
		}

		public boolean isBound() {
			return bound;
		}

		/**
		 * 当service.bindService执行时，将{@link #bound}置为{@code true}
		 *
		 * @param bound {@code true} has bound
		 */
		public void setBound(boolean bound) {
			this.bound = bound;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ServiceRecord");

			sb.append(" { ");
			String s;
			if (service == null) {
				s = "null";
			} else {
				String pack = service.getPackageName();
				String name = service.getClass().getSimpleName();
				s = pack + "/" + name;
			}
			sb.append(s);

			sb.append(" } ");

			sb.append(super.toString());

			return sb.toString();
		}

		void addBinding(ComponentName component, Intent intent, IBinder clientBinder) {
			if (bindRecord == null) {
				// FilterComparison wraps the intent so it is compared by its filter fields
				// (action, data, type, component, categories) rather than by identity.
				bindRecord = new IntentBindRecord(component, new Intent.FilterComparison(intent));
			}

			bindRecord.addClient(clientBinder);
		}
	}

	final class IntentBindRecord {

		/**
		 * Whether any client is currently connected.
		 */
		boolean hasClients;

		/**
		 * {@link Service#onBind(Intent)} 返回的非空binder是否已保存
		 */
		boolean hasBound;

		/**
		 * 最近一次{@link Service#onUnbind(Intent)}的返回值
		 */
		boolean rebindRequired;

		/**
		 * 是否已执行{@link Service#onBind(Intent)}，
		 * 在{@link ServiceManager#unbindService(ServiceRecord)}中置为{@code false}
		 */
		boolean bound;

		/** All connected client binders */
		ArrayList<IBinder> clients;

		IBinder binder;

		final ComponentName component;
		final Intent.FilterComparison filter;

		/** Caching of toString() result. */
		String description;

		IntentBindRecord(ComponentName component, Intent.FilterComparison filter){
			this.component = component;
			this.filter = filter;
		}

		int getFlags() {
			// Always BIND_AUTO_CREATE, so toString always marks the record "CR".
			return Context.BIND_AUTO_CREATE;
		}

		/**
		 * 添加一个客户端连接
		 *
		 * @param clientBinder 客户端IServiceConnection的Binder
		 */
		void addClient(IBinder clientBinder) {
			if (clientBinder!=null) {
				if (clients==null) {
					clients = new ArrayList<>();
				}
				if (clients.contains(clientBinder)) {
					// addServiceConnection's per-client map normally rejects a repeated pair
					// earlier, so reaching this means the two maps disagree.
					throw new IllegalStateException("mServiceConnections does not sync with mServices!");
				}
				clients.add(clientBinder);

				if (clients.size() > 0) {
					hasClients = true;
				}
			}
		}

		boolean setBinder(IBinder binder) {
			// Only the first non-null binder is kept. Later calls return false and leave binder
			// unchanged.
			if (!hasBound && binder!=null) {
				hasBound = true;
				this.binder = binder;
				return true;
			}
			return false;
		}

		/**
		 *
		 * @param clientBinder 要移除的客户端Binder
		 * @return true 表示已无客户端，需要解绑Service
		 */
		boolean removeClient(IBinder clientBinder) {
			if (clientBinder != null) {
				if (clients == null) {
					Log.e("iFlex.ServiceManager", "removeClient: clients is null!");
				} else {
					if (clients.contains(clientBinder)) {
						clients.remove(clientBinder);
					}
					// Removing an unknown client still returns true if the list is already empty,
					// which would trigger an unbind.
					if (clients.size() > 0) { // has clients don't unbind
						return false;
					} else {
						// clients is reset to null, so the next addClient creates a fresh list.
						clients = null;
						hasClients = false;
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public String toString() {
			// The text is built once and cached. This works because component and filter are final
			// and getFlags is constant.
			if (description != null) {
				return description;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("IntentBindRecord{");
			sb.append(Integer.toHexString(System.identityHashCode(this)));
			sb.append(' ');
			if ((getFlags()&Context.BIND_AUTO_CREATE) != 0) {
				sb.append("CR ");
			}
			sb.append(component.toString());
			sb.append(':');
			sb.append(filter!=null ? filter.getIntent().toString() : "");
			sb.append('}');
			description = sb.toString();
			return description;
		}
	}
}
