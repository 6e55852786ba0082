package mod.azure.azurelib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import mod.azure.azurelib.animation.impl.AzItemAnimatorView;

import org.jetbrains.annotations.Nullable;

/**
 * The animators attached to objects by the renderers that draw them, per view. Objects are held weakly, so a
 * discarded object drops its animators.
 */
public final class AzAnimatorAccessor {

	/** Synchronized, as the server poses its objects while the client draws its own. */
	private static final Map<Object, Map<AzItemAnimatorView, AzAnimator<?>>> ANIMATORS = Collections.synchronizedMap(new WeakHashMap<>());

	private AzAnimatorAccessor() {}

	/**
	 * The animator attached to {@code target} in {@code view}, attaching the one {@code factory} makes when there
	 * is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T> AzAnimator<T> getOrCreate(Object target, AzItemAnimatorView view, Supplier<? extends AzAnimator<T>> factory) {
		return (AzAnimator<T>) ANIMATORS.computeIfAbsent(target, key -> new EnumMap<>(AzItemAnimatorView.class))
			.computeIfAbsent(view, key -> factory.get());
	}

	/**
	 * The distinct animators attached to {@code target} in {@code view}, or in every view when {@code view} is null.
	 */
	public static List<AzAnimator<?>> get(Object target, @Nullable AzItemAnimatorView view) {
		List<AzAnimator<?>> found = new ArrayList<>();
		Map<AzItemAnimatorView, AzAnimator<?>> views = ANIMATORS.getOrDefault(target, Map.of());
		for (Map.Entry<AzItemAnimatorView, AzAnimator<?>> entry : views.entrySet()) {
			if ((view == null || entry.getKey() == view) && !found.contains(entry.getValue())) {
				found.add(entry.getValue());
			}
		}
		return found;
	}
}
