package mobius.dyclouds.client.render.vk;

import java.util.ArrayList;
import java.util.List;

// First-fit allocator for offset/size ranges inside a single arena of the given capacity.
// The free list stays sorted by offset; released ranges are coalesced with their neighbours.
// Pure logic without Vulkan API.
public final class ArenaAllocator {
    private final int capacity;
    private final List<Block> free = new ArrayList<>();
    public ArenaAllocator(int capacity) {
        this.capacity = capacity;
        this.free.add(new Block(0, capacity));
    }
    // Find the first block with size >= size (first-fit). -1 = no fitting block or size <= 0.
    public int allocate(int size) {
        if (size <= 0) return -1;
        for (int i = 0; i < free.size(); i++) {
            Block b = free.get(i);
            if (b.size() < size) continue;
            if (b.size() == size) {
                free.remove(i);
            } else {
                // shrink the head of this same block.
                free.set(i, new Block(b.offset() + size, b.size() - size));
            }
            // Returns the block's old start. An exact fit removes the block; otherwise its head is
            // cut off. Example: free [0,100), allocate(30) returns 0 and leaves [30,100).
            return b.offset();
        }
        return -1;
    }
    // Insert into the sorted position by offset + coalesce with the left/right neighbors.
    public void release(int offset, int size) {
        if (size <= 0) return;
        // The range must come from allocate and not already be free; overlap and capacity are not
        // checked. The scan stops at the first free block with offset >= offset.
        int i = 0;
        while (i < free.size() && free.get(i).offset() < offset) i++;
        int start = offset;
        int end = offset + size;
        if (i > 0 && free.get(i - 1).offset() + free.get(i - 1).size() == start) {
            start = free.get(i - 1).offset();
            // Pre-decrement so the merged block is reinserted at the left neighbour's old index,
            // keeping the list sorted.
            free.remove(--i);
        }
        if (i < free.size() && free.get(i).offset() == end) {
            end = free.get(i).offset() + free.get(i).size();
            free.remove(i);
        }
        free.add(i, new Block(start, end - start));
    }
    public int capacity() { return capacity; }
    private record Block(int offset, int size) {}
}
