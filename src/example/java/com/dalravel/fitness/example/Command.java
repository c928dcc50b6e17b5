package com.dalravel.fitness.example;

/**
 * A start line that is not a module call: its first word "foo" runs the class FooCommand in this
 * package with the rest of the line.
 */
public interface Command {
    void run(String rest, Bridge bridge) throws Exception;
}
