# Stand-in for the maker's Python trainer (`python -X utf8 -u -m seldaro_trainer <cmd>`), which
# can't be had. It speaks the protocol the training controller reads and computes what it reports
# from the spec and dataset it is given: no model is trained. A run walks the dataset rows in steps,
# reports a loss that falls with the steps, writes checkpoints and honours control/stop; an export
# converts a Hugging Face folder to GGUF with the llama.cpp converter and llama-quantize of runtime.json.
# Point the program at it with SELDARO_TRAINER_SRC=<this folder's parent> (PYTHONPATH).
import argparse
import hashlib
import json
import math
import os
import platform
import subprocess
import sys
import threading
import time
from datetime import datetime, timezone

VERSION = "0.0-standin"
PROTOCOL = 1


def now():
    return datetime.now(timezone.utc).isoformat()


def read_json(path, default=None):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def dataset_rows(path):
    rows = []
    with open(path, encoding="utf-8") as f:
        for line in f:
            if line.strip():
                rows.append(json.loads(line))
    return rows


def row_tokens(row):
    # Whitespace-separated words stand in for tokens.
    return max(1, len(json.dumps(row).split()))


def run_plan(spec, n_rows):
    """The steps a run takes over n_rows rows and the step interval of its checkpoints."""
    hp = spec.get("hyperparameters") or {}
    batch = int(hp.get("per_device_batch_size", 1)) * int(hp.get("gradient_accumulation_steps", 1))
    epochs = float(hp.get("epochs", 1))
    max_steps = int(hp.get("max_steps", 0)) or max(1, math.ceil(n_rows * epochs / batch))
    every = int((spec.get("checkpointing") or {}).get("save_every_steps", 0)) or max(1, max_steps // 2)
    return max_steps, every


class Events:
    def __init__(self, path):
        self.path = path
        self.rseq = 0

    def emit(self, type_, **fields):
        self.rseq += 1
        line = {"v": 1, "rseq": self.rseq, "ts": now(), "type": type_}
        line.update(fields)
        with open(self.path, "a", encoding="utf-8") as f:
            f.write(json.dumps(line) + "\n")


def resolve_train_path(spec, job_dir):
    train = (spec.get("dataset") or {}).get("train") or {}
    root = os.path.dirname(os.path.dirname(os.path.abspath(job_dir)))
    return resolve_source(train, os.path.join(root, "datasets"))


def resolve_source(source, datasets_dir):
    """A dataset source object of the spec: a host path or a stored dataset id."""
    if source.get("source") == "path":
        return source.get("path")
    if source.get("source") == "dataset":
        folder = os.path.join(datasets_dir, source.get("id", ""))
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            if name.endswith(".jsonl"):
                return os.path.join(folder, name)
    return None


def stop_request(job_dir, stdin_stop):
    req = read_json(os.path.join(job_dir, "control", "stop"))
    return req if req is not None else stdin_stop.get("req")


def watch_stdin(stdin_stop):
    for line in sys.stdin:
        try:
            msg = json.loads(line)
        except ValueError:
            continue
        if msg.get("cmd") == "stop":
            stdin_stop["req"] = msg


def cmd_run(args):
    job_dir = args.job_dir
    attempt_dir = os.path.join(job_dir, "attempts", str(args.attempt))
    os.makedirs(attempt_dir, exist_ok=True)
    spec = read_json(os.path.join(job_dir, "spec.json"), {})
    runtime = read_json(os.path.join(job_dir, "runtime.json"), {})
    hp = spec.get("hyperparameters") or {}
    ev = Events(os.path.join(attempt_dir, "runner-events.jsonl"))
    stdin_stop = {}
    threading.Thread(target=watch_stdin, args=(stdin_stop,), daemon=True).start()

    resume_step = 0
    if args.resume:
        resume_step = (read_json(os.path.join(args.resume, "state.json"), {}) or {}).get("step", 0)
    ev.emit("hello", protocol=PROTOCOL, backend=runtime.get("backend") or (spec.get("runtime") or {}).get("backend"),
            trainer_version=VERSION, pid=os.getpid(), python=platform.python_version(),
            device={"kind": "cpu", "name": platform.machine()},
            **({"resume": {"from": args.resume, "fidelity": "exact"}} if args.resume else {}))
    ev.emit("phase", name="preparing_dataset", status="started")
    path = resolve_train_path(spec, job_dir)
    if path is None or not os.path.isfile(path):
        ev.emit("error", code="dataset_invalid", message=f"no training data at {path}", retryable=False)
        ev.emit("done", status="failed", code="dataset_invalid")
        return 1
    rows = dataset_rows(path)
    tokens = sorted(row_tokens(r) for r in rows)
    ev.emit("dataset_stats", rows_train=len(rows), rows_eval=0, format=(spec.get("dataset") or {}).get("format"),
            tokens_p50=tokens[len(tokens) // 2], tokens_p95=tokens[int(len(tokens) * 0.95) - 1 if len(tokens) > 1 else 0],
            tokens_max=tokens[-1])
    max_steps, every = run_plan(spec, len(rows))
    batch = int(hp.get("per_device_batch_size", 1)) * int(hp.get("gradient_accumulation_steps", 1))
    lr = float(hp.get("learning_rate", 2e-4))
    # Seconds spent on each step, so a run lasts long enough to be watched or stopped.
    delay = float(os.environ.get("SELDARO_STANDIN_STEP_SECONDS", "0"))
    ev.emit("phase", name="training", status="started")
    seen = 0
    loss = None
    started = time.time()
    for step in range(resume_step + 1, max_steps + 1):
        batch_rows = [rows[(i) % len(rows)] for i in range((step - 1) * batch, step * batch)]
        seen += sum(row_tokens(r) for r in batch_rows)
        loss = round(2.5 / math.sqrt(step) + 0.1, 6)
        elapsed = max(time.time() - started, 1e-6)
        ev.emit("step", step=step, max_steps=max_steps, epoch=round(step * batch / len(rows), 4), loss=loss,
                lr=lr * (1 - (step - 1) / max_steps), grad_norm=round(1.0 / step, 6), tokens_seen=seen,
                tok_per_s=round(seen / elapsed, 2), peak_mem_bytes=0, eta_s=0)
        print(f"step {step}/{max_steps} loss {loss}", file=sys.stderr, flush=True)
        if delay:
            time.sleep(delay)
        stop = stop_request(job_dir, stdin_stop)
        if step % every == 0 or step == max_steps or stop is not None:
            ckpt = write_checkpoint(job_dir, step, loss)
            ev.emit("checkpoint", step=step, path=os.path.relpath(ckpt, job_dir), fidelity="exact",
                    bytes=os.path.getsize(os.path.join(ckpt, "state.json")))
        if stop is not None and step < max_steps:
            ev.emit("stop_ack", mode=stop.get("mode", "checkpoint"), reason=stop.get("reason", "user"),
                    will_checkpoint=True)
            ev.emit("done", status="cancelled", code="stop_requested")
            return 0
    ev.emit("eval", step=max_steps, eval_loss=loss, perplexity=round(math.exp(loss), 6), kind="final")
    if (spec.get("method") or {}).get("adapter") in ("lora", "qlora"):
        adapter = write_adapter(job_dir, spec, max_steps, loss)
        with open(adapter, "rb") as f:
            data = f.read()
        ev.emit("artifact", kind="adapter_peft", path="adapter", sha256=hashlib.sha256(data).hexdigest(),
                bytes=len(data), meta={})
    ev.emit("phase", name="training", status="completed")
    ev.emit("done", status="succeeded")
    return 0


def write_checkpoint(job_dir, step, loss):
    ckpt = os.path.join(job_dir, "checkpoints", f"checkpoint-{step}")
    os.makedirs(ckpt, exist_ok=True)
    with open(os.path.join(ckpt, "state.json"), "w", encoding="utf-8") as f:
        json.dump({"step": step, "loss": loss}, f)
    return ckpt


def write_adapter(job_dir, spec, step, loss):
    """The adapter folder a PEFT LoRA run leaves, holding what this stand-in computed instead of weights."""
    folder = os.path.join(job_dir, "adapter")
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, "adapter_config.json")
    with open(path, "w", encoding="utf-8") as f:
        json.dump({"peft_type": "LORA", "base_model_name_or_path": (spec.get("base_model") or {}).get("repo"),
                   "trained_steps": step, "final_loss": loss}, f)
    return path


def cmd_export(args):
    """Converts the Hugging Face folder of export.json to each GGUF artifact it asks for with the llama.cpp
    of runtime.json: its convert_hf_to_gguf.py in the convert venv, then llama-quantize for the k-quants."""
    job_dir = args.job_dir
    attempt_dir = os.path.join(job_dir, "attempts", str(args.attempt))
    os.makedirs(attempt_dir, exist_ok=True)
    export = read_json(os.path.join(job_dir, "export.json"), {})
    llama = read_json(os.path.join(job_dir, "runtime.json"), {}).get("llama") or {}
    ev = Events(os.path.join(attempt_dir, "runner-events.jsonl"))
    ev.emit("hello", protocol=PROTOCOL, trainer_version=VERSION, pid=os.getpid(),
            python=platform.python_version(), device={"kind": "cpu", "name": platform.machine()})

    def fail(message):
        ev.emit("error", code="export_failed", message=message, retryable=False)
        ev.emit("done", status="failed", code="export_failed")
        return 1

    source = export.get("source") or {}
    if source.get("kind") != "hf_dir":
        return fail("this trainer stand-in trains no weights, so a run has no merged model to export")
    if not llama.get("convert_python") or not llama.get("src_dir"):
        return fail("the GGUF converter is not provisioned (llama.cpp source and convert venv): run `seldaro train setup`")
    ev.emit("phase", name="exporting", status="started")
    out_dir = os.path.join(job_dir, "gguf")
    os.makedirs(out_dir, exist_ok=True)
    for artifact in export.get("artifacts") or []:
        variant = artifact[len("gguf_"):]
        target = os.path.join(out_dir, f"model-{variant}.gguf")
        direct = variant in ("f16", "bf16", "q8_0")
        converted = target if direct else os.path.join(out_dir, "model-f16.gguf")
        steps = [[llama["convert_python"], os.path.join(llama["src_dir"], "convert_hf_to_gguf.py"), source.get("path", ""),
                  "--outfile", converted, "--outtype", variant if direct else "f16"]]
        if not direct:
            steps.append([os.path.join(llama.get("bin_dir") or "", "llama-quantize"), converted, target, variant.upper()])
        for argv in steps:
            proc = subprocess.run(argv, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
            print(proc.stdout, file=sys.stderr, end="", flush=True)
            if proc.returncode != 0:
                tail = proc.stdout.strip().splitlines()[-1:] or [""]
                return fail(f"{os.path.basename(argv[1] if argv[0] == llama['convert_python'] else argv[0])} "
                            f"exited {proc.returncode}: {tail[0]}")
        with open(target, "rb") as f:
            data = f.read()
        ev.emit("artifact", kind="gguf", variant=variant, path=os.path.relpath(target, job_dir),
                sha256=hashlib.sha256(data).hexdigest(), bytes=len(data), meta={})
    ev.emit("phase", name="exporting", status="completed")
    ev.emit("done", status="succeeded")
    return 0


def cmd_version(_):
    print(json.dumps({"trainer_version": VERSION, "protocol": PROTOCOL, "python": platform.python_version()}))
    return 0


def cmd_probe(args):
    mem = {}
    try:
        with open("/proc/meminfo", encoding="utf-8") as f:
            for line in f:
                k, v = line.split(":", 1)
                mem[k] = int(v.split()[0]) * 1024
    except OSError:
        pass
    checks = {"device_visible": {"passed": True, "seconds": 0.0}}
    methods = {}
    if not args.quick:
        # The full probe runs the micro-trains: this stand-in's simulated runs work on a CPU for every
        # adapter but qlora, which needs a CUDA device.
        for adapter in ("lora", "dora", "full"):
            checks["micro_train_" + adapter] = {"passed": True, "seconds": 0.0}
        checks["micro_train_qlora"] = {"passed": False, "seconds": 0.0, "error_class": "NoCudaDevice",
                                       "message": "qlora needs a CUDA device"}
        methods = {o: {"lora": True, "dora": True, "full": True, "qlora": False} for o in ("sft", "dpo", "kto", "orpo")}
    print(json.dumps({"backend": args.backend, "quick": args.quick, "trainer_version": VERSION, "protocol": PROTOCOL,
                      "python": platform.python_version(), "device": {"kind": "cpu", "name": platform.machine()},
                      "memory": {"total_bytes": mem.get("MemTotal"), "available_bytes": mem.get("MemAvailable")},
                      "checks": checks, "packages": {}, "methods": methods,
                      "needs_triton_ptxas_path": False}))
    return 0


def under(path, root):
    root = os.path.realpath(root)
    return path == root or path.startswith(root.rstrip(os.sep) + os.sep)


def host_issues(spec, host):
    """validate --host-checks: the datasets, models and paths a spec names, checked against the host
    context the app hands over (datasets_dir, registry, allowed_roots, deny)."""
    issues = []
    registry = host.get("registry") or {}
    merged, adapters = registry.get("merged_hf") or {}, registry.get("adapters") or {}

    def issue(pointer, code, message):
        issues.append({"path": pointer, "code": code, "severity": "error", "message": message})

    def check_path(pointer, path):
        real = os.path.realpath(path)
        if not os.path.exists(path):
            issue(pointer, "path_not_found_on_host", f"{path} does not exist on this host")
        elif any(under(real, d) for d in host.get("deny") or []):
            issue(pointer, "path_not_allowed", f"{path} is under a denied location")
        elif not any(under(real, r) for r in host.get("allowed_roots") or []):
            issue(pointer, "path_not_allowed", f"{path} is outside the allowed roots")

    def check_record(pointer, rid, wanted, other, what):
        if rid in other:
            issue(pointer, "registry_kind_mismatch", f"{rid} is not {what}")
        elif rid not in wanted:
            issue(pointer, "registry_record_not_found", f"no registry record {rid} on this host")

    dataset = spec.get("dataset") or {}
    for key in ("train", "eval"):
        split = dataset.get(key) or {}
        if split.get("source") == "dataset" and split.get("id") is not None:
            if resolve_source(split, host.get("datasets_dir", "")) is None:
                issue(f"/dataset/{key}/id", "dataset_not_found", f"no dataset {split['id']} on this host")
        elif split.get("source") == "path" and split.get("path"):
            check_path(f"/dataset/{key}/path", split["path"])
    base = spec.get("base_model") or {}
    if base.get("source") == "registry":
        check_record("/base_model/id", base.get("id"), merged, adapters, "a trainable merged_hf base")
    elif base.get("source") == "path" and base.get("path"):
        check_path("/base_model/path", base["path"])
    if isinstance(spec.get("init_adapter"), dict):
        check_record("/init_adapter/id", spec["init_adapter"].get("id"), adapters, merged, "an adapter")
    return issues


def plan(spec, host):
    """validate --plan: the run's steps over the dataset, and the memory and disk this stand-in uses for them."""
    train = (spec.get("dataset") or {}).get("train") or {}
    path = resolve_source(train, host.get("datasets_dir", ""))
    if path is None or not os.path.isfile(path):
        return {}
    rows = dataset_rows(path)
    tokens = sorted(row_tokens(r) for r in rows) or [0]
    max_steps, every = run_plan(spec, len(rows))
    checkpoints = len({s for s in range(1, max_steps + 1) if s % every == 0} | {max_steps})
    per_checkpoint = len(json.dumps({"step": max_steps, "loss": 0.0}))
    return {
        "estimate": {"peakBytes": os.path.getsize(path), "diskBytes": checkpoints * per_checkpoint,
                     "perCheckpointBytes": per_checkpoint, "confidence": "LOW",
                     "basis": f"{max_steps} steps over {len(rows)} rows, a checkpoint every {every} steps"},
        "dataset": {"rows_train": len(rows), "rows_eval": 0, "tokens_p50": tokens[len(tokens) // 2],
                    "tokens_p95": tokens[max(0, int(len(tokens) * 0.95) - 1)], "tokens_max": tokens[-1]},
    }


def cmd_validate(args):
    spec = read_json(args.spec)
    host = read_json(args.allowed_roots, {}) if args.allowed_roots else {}
    issues, extra = [], {}
    if not isinstance(spec, dict):
        issues.append({"path": "", "code": "json_invalid", "severity": "error", "message": "the spec is not an object"})
    else:
        if args.host_checks:
            issues += host_issues(spec, host)
        if args.plan and not issues:
            extra = plan(spec, host)
    print(json.dumps({"ok": not any(i["severity"] == "error" for i in issues), "issues": issues, **extra}))
    return 0


def cmd_inspect_dataset(args):
    req = read_json(args.request, {})
    host = read_json(args.allowed_roots, {}) if args.allowed_roots else {}
    dataset = req.get("dataset") or {}
    path = resolve_source(dataset.get("train", dataset), host.get("datasets_dir", ""))
    issues, rows, valid, fmt = [], 0, 0, None
    try:
        with open(path, encoding="utf-8") as f:
            for n, line in enumerate(f, 1):
                if not line.strip():
                    continue
                rows += 1
                try:
                    row = json.loads(line)
                except ValueError:
                    issues.append({"line": n, "code": "row_invalid", "severity": "error", "message": "not JSON"})
                    continue
                valid += 1
                fmt = fmt or ("chat" if "messages" in row else "completion" if "completion" in row else "text")
    except (OSError, TypeError):
        issues.append({"code": "dataset_not_found", "severity": "error", "message": f"cannot read {path}"})
    ok = not issues
    print(json.dumps({"ok": ok, "format": fmt, "rows": rows, "rows_valid": valid, "issues": issues}))
    return 0 if ok else 10


def main(argv=None):
    p = argparse.ArgumentParser(prog="seldaro_trainer")
    sub = p.add_subparsers(dest="cmd", required=True)
    sub.add_parser("version")
    pr = sub.add_parser("probe")
    pr.add_argument("--quick", action="store_true")
    pr.add_argument("--backend", default="hf-cpu")
    pr.add_argument("--measure-memcg", action="store_true")
    va = sub.add_parser("validate")
    va.add_argument("--spec", required=True)
    va.add_argument("--host-checks", action="store_true")
    va.add_argument("--plan", action="store_true")
    va.add_argument("--capabilities")
    va.add_argument("--allowed-roots")
    ins = sub.add_parser("inspect-dataset")
    ins.add_argument("--request", required=True)
    ins.add_argument("--allowed-roots")
    for name in ("run", "export"):
        r = sub.add_parser(name)
        r.add_argument("--job-dir", required=True)
        r.add_argument("--attempt", type=int, required=True)
        r.add_argument("--resume")
    args = p.parse_args(argv)
    handler = {"version": cmd_version, "probe": cmd_probe, "validate": cmd_validate,
               "inspect-dataset": cmd_inspect_dataset, "run": cmd_run, "export": cmd_export}[args.cmd]
    return handler(args)


if __name__ == "__main__":
    sys.exit(main())
