/*
 * Stand-in for LuckPerms' implementation of its API (the interfaces are the real ones from
 * net.luckperms:api). Written from InviteMe's LuckPermsIntegration: only the members it calls
 * are implemented, over the users of LuckPermsStandIn; every other abstract member throws
 * UnsupportedOperationException, other default members run their own default code.
 */
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

import org.bukkit.Bukkit;

/** Builds the {@link LuckPerms} service of the stand-in from one {@link java.lang.reflect.Proxy} per interface. */
final class LuckPermsApi {

    private LuckPermsApi() {}

    /** The API over the stand-in's users. */
    static LuckPerms create(LuckPermsStandIn store) {
        UserManager userManager = proxy(UserManager.class, "UserManager", Map.of(
                // LuckPerms keeps online players loaded; others are loaded on demand (loadUser(UUID) comes here).
                "getUser(UUID)", args -> Bukkit.getPlayer((UUID) args[0]) != null ? user(store, (UUID) args[0]) : null,
                "loadUser(UUID,String)", args -> CompletableFuture.completedFuture(user(store, (UUID) args[0])),
                "modifyUser(UUID,Consumer)", args -> {
                    @SuppressWarnings("unchecked")
                    Consumer<User> action = (Consumer<User>) args[1];
                    action.accept(user(store, (UUID) args[0]));
                    store.save();
                    return CompletableFuture.completedFuture(null);
                }));
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, "NodeBuilderRegistry", Map.of(
                "forInheritance()", args -> inheritanceBuilder()));
        return proxy(LuckPerms.class, "LuckPerms (stand-in)", Map.of(
                "getUserManager()", args -> userManager,
                "getNodeBuilderRegistry()", args -> builders));
    }

    // ── Users ───────────────────────────────────────────────────────────────

    /** A user view: reads and changes go to the stand-in's stored user. */
    private static User user(LuckPermsStandIn store, UUID uuid) {
        store.user(uuid);
        CachedPermissionData permissionData = proxy(CachedPermissionData.class, "CachedPermissionData", Map.of(
                "getPermissionMap()", args -> store.permissionMap(uuid),
                "checkPermission(String)", args -> {
                    Boolean value = store.permissionMap(uuid).get((String) args[0]);
                    return value == null ? Tristate.UNDEFINED : Tristate.of(value);
                }));
        CachedDataManager cachedData = proxy(CachedDataManager.class, "CachedDataManager", Map.of(
                "getPermissionData()", args -> permissionData));
        NodeMap data = proxy(NodeMap.class, "NodeMap", Map.of(
                "add(Node)", args -> store.addParent(uuid, inheritance(args[0]))
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS,
                "remove(Node)", args -> store.removeParent(uuid, inheritance(args[0]))
                        ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS));
        return proxy(User.class, "User " + uuid, Map.of(
                "getPrimaryGroup()", args -> store.primaryGroup(uuid),
                "getCachedData()", args -> cachedData,
                "data()", args -> data));
    }

    /** The group of an inheritance node; the stand-in stores no other node kind through the API. */
    private static String inheritance(Object node) {
        if (!(node instanceof InheritanceNode inheritance)) {
            throw new UnsupportedOperationException("LuckPerms stand-in: only inheritance nodes can be added or removed");
        }
        return inheritance.getGroupName();
    }

    // ── Nodes ───────────────────────────────────────────────────────────────

    private static InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        self[0] = proxy(InheritanceNode.Builder.class, "InheritanceNode.Builder", Map.of(
                "group(String)", args -> {
                    group[0] = ((String) args[0]).toLowerCase();
                    return self[0];
                },
                "build()", args -> inheritanceNode(group[0])));
        return self[0];
    }

    private static InheritanceNode inheritanceNode(String group) {
        return proxy(InheritanceNode.class, "group." + group, Map.of(
                "getGroupName()", args -> group));
    }

    // ── Proxy ───────────────────────────────────────────────────────────────

    /**
     * An implementation of {@code type} whose methods, keyed {@code name(ParamSimpleName,...)},
     * are given; other default methods run their own code, other abstract methods throw.
     */
    private static <T> T proxy(Class<T> type, String description, Map<String, Function<Object[], Object>> methods) {
        InvocationHandler handler = (proxy, method, args) -> {
            Object[] arguments = args == null ? new Object[0] : args;
            Function<Object[], Object> implementation = methods.get(signature(method));
            if (implementation != null) return implementation.apply(arguments);
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == arguments[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> description;
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            throw new UnsupportedOperationException("LuckPerms stand-in does not implement "
                    + type.getSimpleName() + "." + signature(method));
        };
        return type.cast(Proxy.newProxyInstance(LuckPermsApi.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static String signature(Method method) {
        return method.getName() + Arrays.stream(method.getParameterTypes())
                .map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"));
    }
}
