# Stand-in for llama.cpp's gguf-py package of the b6000 source tree (see stubs/README.md): a GGUF v3
# file writer with the standard library, for the converter stand-in beside it.
import struct

GGUF_MAGIC = b"GGUF"
GGUF_VERSION = 3
ALIGNMENT = 32

# Value types of the key/value section.
UINT32, INT32, FLOAT32, BOOL, STRING, ARRAY, UINT64 = 4, 5, 6, 7, 8, 9, 10
# Tensor types.
F32, F16, Q8_0, BF16 = 0, 1, 8, 30


def _string(s):
    data = s.encode("utf-8")
    return struct.pack("<Q", len(data)) + data


def _value(vtype, value):
    if vtype == STRING:
        return _string(value)
    if vtype == ARRAY:
        etype, items = value
        return struct.pack("<IQ", etype, len(items)) + b"".join(_value(etype, i) for i in items)
    return struct.pack({UINT32: "<I", INT32: "<i", FLOAT32: "<f", BOOL: "<?", UINT64: "<Q"}[vtype], value)


class GGUFWriter:
    def __init__(self, path, arch):
        self.path = path
        self.kv = []
        self.tensors = []
        self.add("general.architecture", STRING, arch)

    def add(self, key, vtype, value):
        self.kv.append((key, vtype, value))

    def add_tensor(self, name, ne, ttype, data):
        """ne: the dimensions, fastest-varying first (the reverse of a safetensors shape)."""
        self.tensors.append((name, ne, ttype, data))

    def write(self):
        out = bytearray(GGUF_MAGIC + struct.pack("<IQQ", GGUF_VERSION, len(self.tensors), len(self.kv)))
        for key, vtype, value in self.kv:
            out += _string(key) + struct.pack("<I", vtype) + _value(vtype, value)
        offset = 0
        for name, ne, ttype, data in self.tensors:
            out += _string(name) + struct.pack("<I", len(ne)) + b"".join(struct.pack("<Q", n) for n in ne)
            out += struct.pack("<IQ", ttype, offset)
            offset += -(-len(data) // ALIGNMENT) * ALIGNMENT
        with open(self.path, "wb") as f:
            f.write(out + bytes(-len(out) % ALIGNMENT))
            for _, _, _, data in self.tensors:
                f.write(data + bytes(-len(data) % ALIGNMENT))
