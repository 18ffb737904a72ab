#!/usr/bin/env python3
# Stand-in for llama.cpp's convert_hf_to_gguf.py of the b6000 source tree (see stubs/README.md), with
# the standard library and the gguf-py beside it: `convert_hf_to_gguf.py <hf dir> --outfile <f>
# --outtype f32|f16|bf16|q8_0` writes a GGUF whose metadata comes from config.json (and the chat
# template of tokenizer_config.json) and whose tensors are the safetensors weights, renamed to
# llama.cpp's names and stored in the out type (1-D tensors stay F32, as in llama.cpp).
import argparse
import glob
import json
import os
import re
import struct
import sys
from array import array

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "gguf-py"))
import gguf  # noqa: E402

FILE_TYPES = {"f32": (0, gguf.F32), "f16": (1, gguf.F16), "bf16": (32, gguf.BF16), "q8_0": (7, gguf.Q8_0)}
NAMES = [
    (r"^model\.embed_tokens\.", "token_embd."), (r"^model\.norm\.", "output_norm."), (r"^lm_head\.", "output."),
    (r"^model\.layers\.(\d+)\.self_attn\.([qkv])_proj\.", r"blk.\1.attn_\2."),
    (r"^model\.layers\.(\d+)\.self_attn\.o_proj\.", r"blk.\1.attn_output."),
    (r"^model\.layers\.(\d+)\.mlp\.(gate|up|down)_proj\.", r"blk.\1.ffn_\2."),
    (r"^model\.layers\.(\d+)\.input_layernorm\.", r"blk.\1.attn_norm."),
    (r"^model\.layers\.(\d+)\.post_attention_layernorm\.", r"blk.\1.ffn_norm."),
]
HPARAMS = [("max_position_embeddings", "context_length", gguf.UINT32), ("hidden_size", "embedding_length", gguf.UINT32),
           ("num_hidden_layers", "block_count", gguf.UINT32), ("intermediate_size", "feed_forward_length", gguf.UINT32),
           ("num_attention_heads", "attention.head_count", gguf.UINT32),
           ("num_key_value_heads", "attention.head_count_kv", gguf.UINT32),
           ("rope_theta", "rope.freq_base", gguf.FLOAT32), ("rms_norm_eps", "attention.layer_norm_rms_epsilon", gguf.FLOAT32)]


def gguf_name(name):
    for pattern, repl in NAMES:
        if re.match(pattern, name):
            return re.sub(pattern, repl, name)
    return name


def floats(dtype, raw):
    if dtype == "F32":
        return array("f", raw)
    if dtype == "F16":
        return array("f", struct.unpack(f"<{len(raw) // 2}e", raw))
    if dtype == "BF16":
        return array("f", struct.pack(f"<{len(raw) // 2}I", *(h << 16 for h in struct.unpack(f"<{len(raw) // 2}H", raw))))
    raise ValueError(f"unsupported safetensors dtype {dtype}")


def encode(values, ttype):
    if ttype == gguf.F32:
        return values.tobytes()
    if ttype == gguf.F16:
        return struct.pack(f"<{len(values)}e", *values)
    if ttype == gguf.BF16:
        words = array("I", values.tobytes())
        return struct.pack(f"<{len(words)}H", *(((w + 0x7FFF + ((w >> 16) & 1)) >> 16) & 0xFFFF for w in words))
    out = bytearray()  # Q8_0: blocks of 32 values, an f16 scale and 32 signed bytes
    for i in range(0, len(values), 32):
        block = values[i:i + 32]
        d = max(abs(v) for v in block) / 127
        out += struct.pack("<e", d) + struct.pack("<32b", *(round(v / d) if d else 0 for v in block))
    return bytes(out)


def safetensors(folder):
    files = sorted(glob.glob(os.path.join(folder, "*.safetensors")))
    if not files:
        raise ValueError(f"no .safetensors files in {folder}")
    for path in files:
        with open(path, "rb") as f:
            (size,) = struct.unpack("<Q", f.read(8))
            header = json.loads(f.read(size))
            base = 8 + size
            for name, info in sorted(header.items()):
                if name == "__metadata__":
                    continue
                start, end = info["data_offsets"]
                f.seek(base + start)
                yield name, info["dtype"], info["shape"], f.read(end - start)


def main():
    p = argparse.ArgumentParser(prog="convert_hf_to_gguf.py")
    p.add_argument("model")
    p.add_argument("--outfile", required=True)
    p.add_argument("--outtype", default="f16", choices=sorted(FILE_TYPES))
    args = p.parse_args()
    with open(os.path.join(args.model, "config.json"), encoding="utf-8") as f:
        config = json.load(f)
    arch = config.get("model_type")
    if not arch:
        sys.exit("error: config.json names no model_type")
    file_type, wide = FILE_TYPES[args.outtype]
    w = gguf.GGUFWriter(args.outfile, arch)
    w.add("general.type", gguf.STRING, "model")
    w.add("general.name", gguf.STRING, os.path.basename(os.path.normpath(args.model)))
    w.add("general.file_type", gguf.UINT32, file_type)
    for key, gkey, vtype in HPARAMS:
        if isinstance(config.get(key), (int, float)):
            w.add(f"{arch}.{gkey}", vtype, config[key])
    for key, gkey in (("bos_token_id", "bos"), ("eos_token_id", "eos")):
        if isinstance(config.get(key), int):
            w.add(f"tokenizer.ggml.{gkey}_token_id", gguf.UINT32, config[key])
    try:
        with open(os.path.join(args.model, "tokenizer_config.json"), encoding="utf-8") as f:
            template = json.load(f).get("chat_template")
        if isinstance(template, str):
            w.add("tokenizer.chat_template", gguf.STRING, template)
    except OSError:
        pass
    for name, dtype, shape, raw in safetensors(args.model):
        ne = list(reversed(shape)) or [1]
        ttype = wide if len(ne) > 1 else gguf.F32
        if ttype == gguf.Q8_0 and ne[0] % 32:
            ttype = gguf.F16
        w.add_tensor(gguf_name(name), ne, ttype, encode(floats(dtype, raw), ttype))
        print(f"INFO:hf-to-gguf:{gguf_name(name)}, {dtype} --> {args.outtype}, shape = {shape}", file=sys.stderr)
    w.write()
    print(f"INFO:hf-to-gguf:Model successfully exported to {args.outfile}", file=sys.stderr)


if __name__ == "__main__":
    main()
