// Stand-in for FML's IConfigSpec: a config's layout.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
