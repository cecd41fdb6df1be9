// Stand-in for blaze3d's VulkanDevice: a Vulkan 1.2 instance and device (lavapipe here), its graphics queue and a VMA allocator.
package com.mojang.blaze3d.vulkan;

import static org.lwjgl.util.vma.Vma.*;
import static org.lwjgl.vulkan.VK12.*;

import java.nio.IntBuffer;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.*;

public final class VulkanDevice {
    public record Queue(VkQueue vkQueue, int queueFamilyIndex) {
    }

    private final VkDevice device;
    private final long vma;
    private final Queue queue;

    VulkanDevice() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default()
                    .pApplicationName(stack.UTF8("dynamic-clouds host")).apiVersion(VK_API_VERSION_1_2);
            VkInstanceCreateInfo ici = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
            PointerBuffer pp = stack.mallocPointer(1);
            check(vkCreateInstance(ici, null, pp), "vkCreateInstance");
            VkInstance instance = new VkInstance(pp.get(0), ici);
            IntBuffer n = stack.ints(1);
            check(vkEnumeratePhysicalDevices(instance, n, pp), "vkEnumeratePhysicalDevices");
            if (n.get(0) == 0) throw new IllegalStateException("no Vulkan device");
            VkPhysicalDevice phys = new VkPhysicalDevice(pp.get(0), instance);
            vkGetPhysicalDeviceQueueFamilyProperties(phys, n, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.calloc(n.get(0), stack);
            vkGetPhysicalDeviceQueueFamilyProperties(phys, n, families);
            int family = -1;
            for (int i = 0; i < families.capacity() && family < 0; i++) {
                int need = VK_QUEUE_GRAPHICS_BIT | VK_QUEUE_COMPUTE_BIT;
                if ((families.get(i).queueFlags() & need) == need) family = i;
            }
            if (family < 0) throw new IllegalStateException("no graphics+compute queue");
            VkPhysicalDeviceFeatures features = VkPhysicalDeviceFeatures.calloc(stack);
            vkGetPhysicalDeviceFeatures(phys, features); // enable every core feature the device has
            VkDeviceQueueCreateInfo.Buffer qci = VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                    .queueFamilyIndex(family).pQueuePriorities(stack.floats(1f));
            VkDeviceCreateInfo dci = VkDeviceCreateInfo.calloc(stack).sType$Default()
                    .pQueueCreateInfos(qci).pEnabledFeatures(features);
            check(vkCreateDevice(phys, dci, null, pp), "vkCreateDevice");
            device = new VkDevice(pp.get(0), phys, dci, VK_API_VERSION_1_2);
            vkGetDeviceQueue(device, family, 0, pp);
            queue = new Queue(new VkQueue(pp.get(0), device), family);
            VmaAllocatorCreateInfo aci = VmaAllocatorCreateInfo.calloc(stack).physicalDevice(phys).device(device)
                    .instance(instance).vulkanApiVersion(VK_API_VERSION_1_2)
                    .pVulkanFunctions(VmaVulkanFunctions.calloc(stack).set(instance, device));
            check(vmaCreateAllocator(aci, pp), "vmaCreateAllocator");
            vma = pp.get(0);
        }
    }

    static void check(int result, String what) {
        if (result != VK_SUCCESS) throw new IllegalStateException(what + " failed: " + result);
    }

    public VkDevice vkDevice() {
        return device;
    }

    public long vma() {
        return vma;
    }

    public Queue graphicsQueue() {
        return queue;
    }
}
